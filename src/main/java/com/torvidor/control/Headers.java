/*
 * Names the optional request header that the endpoints bind to userId.
 */
package com.torvidor.control;

public interface Headers {

    String BDJ_USER_HEADER = "X-BDJ-USERID";

}
