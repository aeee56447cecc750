/*
 * Room entity for the push history table. FCMMessagingService builds one per stored notice from
 * the body, link and formatted time.
 */
package com.telvidor.sqlite;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One received push message. msgID is assigned by SQLite on insert (autoGenerate); link is ""
 * when the message has none.
 */
@Entity
public class FCMHistory {
    @PrimaryKey(autoGenerate = true)
    private int msgID;
    private String msg;
    private String link;
    private String datetime;

    /**
     * There is no msgID parameter, so a new object starts with 0, which autoGenerate treats as
     * unset on insert.
     */
    public FCMHistory(String msg, String link, String datetime) {
        this.msg = msg;
        this.link = link;
        this.datetime = datetime;
    }

    public int getMsgID() {
        return msgID;
    }

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public String getMsg() {
        return msg;
    }

    public String getLink() {
        return link;
    }

    public String getDatetime() {
        return datetime;
    }
}
