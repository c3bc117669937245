/*
 * Declares an empty public class in this package, with no members.
 */
package com.welvelia.android.manager;

public class ManagerHelper {
}
