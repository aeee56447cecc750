/*
 * Declares an empty class with no fields or methods.
 */
package com.telvidor.handler;

public class SQLiteHandler {
}
