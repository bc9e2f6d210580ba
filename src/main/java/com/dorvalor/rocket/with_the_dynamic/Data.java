/*
 * Keeps the chosen image ids and paths in static lists that every screen reads and writes. idList
 * also has one trailing placeholder entry.
 */
package com.dorvalor.rocket.with_the_dynamic;

import java.util.ArrayList;

/**
 * 发动态时已选的图片，在选图、预览与发布界面之间共享。
 */
public class Data {
	/** 已选图片在媒体库中的ID；末尾总有一个 " " 占位，对应发布界面的“添加图片”格 */
	public static ArrayList<String> idList = newIdList();

	/** 已选图片的路径，与 idList 逐项对应（不含占位） */
	public static ArrayList<String> pathList = new ArrayList<String>();

	/** 只含占位的新 idList */
	public static ArrayList<String> newIdList() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(" ");
		return list;
	}
}
