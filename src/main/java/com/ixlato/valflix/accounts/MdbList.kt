/*
 * Plain value holding an id, a name and an integer count for one list.
 */
package com.ixlato.valflix.accounts

data class MdbList(val id: String, val name: String, val count: Int)
