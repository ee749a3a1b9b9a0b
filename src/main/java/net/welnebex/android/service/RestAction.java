/*
 * The HTTP methods a RestRequest can send; a constant's name is used as the request method string.
 */
package net.welnebex.android.service;

/**
 * The HTTP method of a RestRequest.
 */
public enum RestAction {
	POST
}
