/*
 * Singly linked list cell holding one Package, chaining packages in send order.
 */
package com.duowan.sysop.hawk.metrics.client2;

class Node {
	Package p;
	Node next;

	Node(Package p) {
		this.p = p;
	}
}
