/*
 * Declares an empty final class with no members or behavior.
 */
package kr.co.d2.dominos.activities;

public final class ActivityHelper {
}
