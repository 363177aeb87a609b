/*
 * Empty class with no members, fields or methods to use.
 */
package ui.tabs;

public class Placeholder {	



}
