/*
 * An exception type with no message or cause, so only its class carries meaning.
 */
package com.talrovan.Intelsys.viewmodels

class ExpiredPasswordException : Exception()
