/*
 * A final class with an empty body: no fields, constructors or methods.
 */
package io.selvedex.sdk.inappmessage;

public final class ReservedT {
}
