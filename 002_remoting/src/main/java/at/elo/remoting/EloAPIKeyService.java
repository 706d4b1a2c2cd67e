/*
 * Declares an empty public class that has no fields or methods.
 */
package at.elo.remoting;

public class EloAPIKeyService {
}
