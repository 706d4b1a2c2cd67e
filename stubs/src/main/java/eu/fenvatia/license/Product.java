// Stand-in for the maker's licence library: it never validates a certificate, every load throws.
package eu.fenvatia.license;

/**
 * A licensed product of a certificate (never reached: no certificate loads).
 */
public class Product
{
}
