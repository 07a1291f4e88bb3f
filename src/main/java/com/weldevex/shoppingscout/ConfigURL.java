package com.weldevex.shoppingscout;

public class ConfigURL {

	public static final String BASE_URL = "http://service-host.example";

}
