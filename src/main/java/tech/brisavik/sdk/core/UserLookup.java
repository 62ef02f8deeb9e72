/*
 * Declares how a PCUser is found by its username.
 */
package tech.brisavik.sdk.core;

interface UserLookup {
    PCUser findUser(String username);
}
