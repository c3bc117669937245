/*
 * Empty base type that DebugConfig extends; it declares no members.
 */
package com.welvelia.android.drawing;

public class BaseConfig {
}
