// Stand-in for the school platform app's open API (com.zalnerex.open): the base of the requests
// sent to the platform.
package com.zalnerex.open.base;

public abstract class BaseRequest {
}
