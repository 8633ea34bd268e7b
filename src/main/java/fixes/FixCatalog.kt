/*
 * An empty class; its instances carry no state and compare by identity.
 */
package fixes

class FixCatalog
