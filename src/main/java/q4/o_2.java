/*
 * An abstract, package-private subclass of m_2 that adds no members.
 */
package q4;

abstract class o_2 extends m_2 {
}
