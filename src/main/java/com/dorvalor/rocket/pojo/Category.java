/*
 * Plain holder for one book category: id, name, label and picture.
 */
package com.dorvalor.rocket.pojo;

/**
 * 书籍分类
 */
public class Category {
	public String pic, label, name;
	public int id;
}
