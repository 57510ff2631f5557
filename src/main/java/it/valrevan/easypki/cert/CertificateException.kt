/*
 * An exception with no message or cause; its type alone signals failure.
 */
package it.valrevan.easypki.cert

class CertificateException : Exception()
