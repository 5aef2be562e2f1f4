/*
 * An abstract class with no members, visible only inside package q4.
 */
package q4;

abstract class j_2 {
}
