/*
 * Declares an empty public class with no members.
 */
package com.belsanor;

public class AswAdLayout_OLD {
}
