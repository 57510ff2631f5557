/*
 * An exception with no message, thrown by AsymmetricKey.fromPem when no key reads.
 */
package it.valrevan.easypki.cert

class KeyException : Exception()
