/* Stand-in for Realm's RealmObject (Realm not served): base class of the objects the Realm stand-in stores. */
package io.realm;

/**
 * Subclasses need a no-argument constructor; their non-static, non-transient fields are stored.
 * Objects read back are detached copies: change them and call copyToRealmOrUpdate to store them.
 */
public abstract class RealmObject {
}
