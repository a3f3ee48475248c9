/*
 * Keeps strings in a circular singly linked list and hands them out in turn. poll returns the item
 * at the cursor and moves the cursor on, wrapping from the last item back to the first without
 * end. add appends to the ring, while load replaces it and resets the cursor to the first item.
 */
package com.calvodex.eum.util;

public class RoundRobin {
	
	private static class Node {
		String data;
		Node next;

		Node(String data) {
			this.data = data;
		}
	}

	private Node head = null;
	private Node tail = null;
	private Node current = null;
	private int count = 0;

	public void add(String item) {
		
		Node newNode = new Node(item);
		if (head == null) {
			head = newNode;
			tail = newNode;
			newNode.next = head;
			current = head;
		} else {
			tail.next = newNode;
			tail = newNode;
			tail.next = head;
		}
		count++;
	}

	public void load(String[] items) {
		if (items == null || items.length == 0) {
			head = null;
			tail = null;
			current = null;
			count = 0;
			return;
		}

		head = new Node(items[0]);
		Node last = head;

		// Add the rest of the items and link them
		for (int i = 1; i < items.length; i++) {
			last.next = new Node(items[i]);
			last = last.next;
		}
		tail = last;
		tail.next = head;

		current = head;
		count = items.length;
	}
	
	/**
	 * Returns null only while the ring is empty. With [a, b], successive calls give a, b, a, b.
	 */
	public String poll() {
		if (current == null) {
			return null;
		}
		String value = current.data;
		current = current.next;
		return value;
	}
	
	public int size() {
		return count;
	}
}
