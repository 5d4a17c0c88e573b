package org.obvelia.login;

/**
 * One backed-up contact on the server: a name and its numbers, joined by '|'.
 */
public class OneContact {

	/**
	 * Both fields are stored as given, with no checks; they are null until set.
	 */
	private String name;
	private String numbers;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumbers() {
		return numbers;
	}

	public void setNumbers(String numbers) {
		this.numbers = numbers;
	}
}
