/*
 * Declares an empty class with no members.
 */
package com.talmenex.jeeran.view;

public class JS {

}
