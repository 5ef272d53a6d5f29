/*
 * Lets an object report whether it is ready for use.
 */
package app.pages;

public interface Readiness {

	boolean isReady();
}
