// Stand-in for the Facebook SDK's error type (a social service, not rebuilt here).
package com.facebook;

public class FacebookException extends RuntimeException {
}
