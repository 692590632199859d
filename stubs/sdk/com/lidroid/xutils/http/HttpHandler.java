// Stand-in for the xUtils class com.lidroid.xutils.http.HttpHandler: a type only (the app declares fields
// of it and calls nothing).
package com.lidroid.xutils.http;

public class HttpHandler<T> {
}
