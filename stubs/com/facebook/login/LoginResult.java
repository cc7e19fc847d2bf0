// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (the code reads the token from AccessToken instead).
package com.facebook.login;

public class LoginResult {
}
