/*
 * Stand-in for a kit of the start-up library that App hands to Bootstrapper.init (not served by
 * any registry). It carries no work of its own.
 */
package unnamed;

public class InitTask {
}
