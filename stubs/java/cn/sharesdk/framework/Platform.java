/*
 * Stand-in for ShareSDK's Platform (see ShareSDK.java): a share target by name, and the
 * parameters of one share that the app's customize callbacks read and change.
 */
package cn.sharesdk.framework;

public class Platform {

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static class ShareParams {

		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
