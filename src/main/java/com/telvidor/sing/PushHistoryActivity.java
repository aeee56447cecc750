/*
 * Lists the stored push-notification history, lets the user delete entries by swiping, and opens
 * an entry's link. onCreate loads every row once from the DAO into fcmHistoryList. The inner
 * adapter reads that list directly. The swipe-delete handler changes the list and the database
 * together, then refreshes the adapter and the empty-state text. A link whose host matches the
 * saved gateway server host goes to LoginActivity through a shared preference. Any other link
 * opens as a plain view intent.
 */
package com.telvidor.sing;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.telvidor.sqlite.FCMHistory;
import com.telvidor.sqlite.FCMHistoryDao;
import com.telvidor.sqlite.MODatabase;
import com.telvidor.utils.MOUtils;

import java.util.List;

public class PushHistoryActivity extends BaseActivity {

    private SwipeMenuListView mListView;
    private AppAdapter mAdapter;
    MODatabase moDB = null;
    FCMHistoryDao fcmHistoryDao = null;
    /**
     * Loaded once in onCreate and shared by the adapter and the delete handler. Its size and order
     * must match what the list shows, because positions from the list index straight into it.
     */
    private List<FCMHistory> fcmHistoryList;
    /**
     * Visible only while fcmHistoryList is empty. It is set at load time and recomputed after
     * every delete.
     */
    TextView txt_nodata = null;

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.config_pushhistory);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_push_history;
    }

    @Override
    protected int getToolbarResourceId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        txt_nodata = findViewById(R.id.txt_nodata);

        moDB = MODatabase.getInstance(this);
        fcmHistoryDao = moDB.fcmHistoryDao();
        // Read only here, so rows stored after the activity opens appear only when the activity is
        // created again.
        fcmHistoryList = fcmHistoryDao.selectall();

        if (fcmHistoryList.size() == 0) {
            txt_nodata.setVisibility(View.VISIBLE);
        } else {
            txt_nodata.setVisibility(View.GONE);
        }

        mAdapter = new AppAdapter();
        mListView = findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setMenuCreator(new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // Each row gets exactly one delete item with a fixed background colour and a width
                // of 80 dp, so the index passed to the click handler is always 0.
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        PushHistoryActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                deleteItem.setWidth(dp2px(80));
                deleteItem.setIcon(R.drawable.icon_pushhistory_delete);
                menu.addMenuItem(deleteItem);
            }
        });

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // The entry is fetched before removal because its message ID keys the database
                // delete. The list shrinks before notifyDataSetChanged so getCount already reports
                // the new size when the list redraws.
                FCMHistory fcmhis = fcmHistoryList.get(position);
                fcmHistoryList.remove(position);
                fcmHistoryDao.delete(fcmhis.getMsgID());
                mAdapter.notifyDataSetChanged();

                if (fcmHistoryList.size() == 0) {
                    txt_nodata.setVisibility(View.VISIBLE);
                } else {
                    txt_nodata.setVisibility(View.GONE);
                }

                // Returning false lets the swipe list close the opened menu after the click.
                return false;
            }
        });

        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

        // set Menu State Change Listener
        mListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });

    }

    /**
     * Converts density-independent pixels to pixels for the current display, and the cast
     * truncates. For example, 80 dp at density 1.5 gives 120 px, and at density 1.33 gives 106.4,
     * stored as 106.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    class AppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fcmHistoryList.size();
        }

        @Override
        public FCMHistory getItem(int position) {
            return fcmHistoryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as IDs, so after a deletion above it a row is reported under a
            // different ID.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The ViewHolder constructor stores itself as the view's tag, which
            // the getTag call below depends on.
            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(),
                        R.layout.activity_push_history_row, null);
                new ViewHolder(convertView);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            final FCMHistory fcmHistory = getItem(position);
            holder.txt_msg.setText(fcmHistory.getMsg());
            holder.txt_datetime.setText(fcmHistory.getDatetime());

            // The button state and listener are set on every bind because a recycled row may have
            // shown another entry. An empty link hides the button instead.
            if (fcmHistory.getLink().isEmpty()) {
                holder.btn_link.setVisibility(View.GONE);
            } else {
                holder.btn_link.setVisibility(View.VISIBLE);
                holder.btn_link.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String gw_server_hostname = "";

                        String hostname_from_push;
                        String gw_server_pref;

                        // When no gateway setting is saved, the default NA parses to a URI with no
                        // host. The null check below then sends the link to the external view
                        // branch.
                        gw_server_pref = getSharedPreferences("SFOODGW", MODE_MULTI_PROCESS).getString("gw_server", "NA");
                        gw_server_hostname = Uri.parse(gw_server_pref).getHost();
                        hostname_from_push = Uri.parse(fcmHistory.getLink()).getHost();

                        // Hosts are compared ignoring letter case. Only a match on both non-null
                        // hosts stores the link under FCM_ShouldBeGoingto and brings up
                        // LoginActivity. Otherwise the link opens with ACTION_VIEW.
                        if (gw_server_hostname != null && hostname_from_push != null
                                && gw_server_hostname.toUpperCase().equals(hostname_from_push.toUpperCase())) {
                            BaseActivity.sharedPreferences.edit().putString("FCM_ShouldBeGoingto", fcmHistory.getLink()).commit();
                            Intent intent = new Intent(PushHistoryActivity.this, LoginActivity.class);
                            // These flags ask the system to bring an existing LoginActivity
                            // forward in its task rather than stack a new one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            PushHistoryActivity.this.startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fcmHistory.getLink()));
                            PushHistoryActivity.this.startActivity(intent);
                        }
                    }
                });
            }

            // This listener only writes a log line. Like the link listener, it is attached again
            // on every bind.
            holder.btn_link_invisable.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MOUtils.WriteLog(TAG, "btn_link_invisable click!!");
                }
            });

            return convertView;
        }

        /**
         * Caches the four row views, looked up once per inflated row.
         */
        class ViewHolder {
            TextView txt_msg;
            TextView txt_datetime;
            Button btn_link;
            Button btn_link_invisable;

            public ViewHolder(View view) {
                txt_msg = view.findViewById(R.id.txt_msg);
                txt_datetime = view.findViewById(R.id.txt_datetime);
                btn_link = view.findViewById(R.id.btn_link);
                btn_link_invisable = view.findViewById(R.id.btn_link_invisable);
                view.setTag(this);
            }
        }
    }
}
