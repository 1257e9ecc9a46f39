/*
 * Turns account API failure details into display strings from app resources. serverError maps an
 * error code from the reply, and httpError maps an HTTP status. Both need a Context to look up
 * resources.
 */
package com.brivero.next.account;

import android.content.Context;

public final class AccountMessages {
    private AccountMessages() {}

    public static String serverError(Context context, String code) {
        // Null is checked first because a switch on a null String throws NullPointerException.
        if (code == null) return "";
        switch (code) {
            case "email_already_registered":
                return context.getString(R.string.account_api_error_email_already_registered);
            case "invalid_credentials":
                return context.getString(R.string.account_api_error_invalid_credentials);
            case "invalid_email":
                return context.getString(R.string.account_api_error_invalid_email);
            case "password_too_short":
                return context.getString(R.string.account_api_error_password_too_short);
            case "display_name_required":
                return context.getString(R.string.account_api_error_display_name_required);
            case "display_name_taken":
                return context.getString(R.string.account_api_error_display_name_taken);
            case "display_name_unconfirmed":
                return context.getString(R.string.account_api_error_display_name_unconfirmed);
            case "email_not_verified":
                return context.getString(R.string.account_api_error_email_not_verified);
            case "not_found":
                return context.getString(R.string.account_api_error_not_found);
            // Both token errors map to the same session-expired text.
            case "missing_token":
            case "invalid_token":
                return context.getString(R.string.account_api_error_session_expired);
            case "recipe_not_found":
                return context.getString(R.string.account_api_error_recipe_not_found);
            case "invalid_recipe_result":
                return context.getString(R.string.account_api_error_invalid_recipe_result);
            case "missing_recipe":
                return context.getString(R.string.account_api_error_missing_recipe);
            default:
                // Unknown codes are returned as they are.
                return code;
        }
    }

    public static String httpError(Context context, int code) {
        // Checks run in order. 404 and 405 get fixed texts, and any status of 500 or above, such
        // as 503, gets the server text with the code filled in. Everything else, such as 401, gets
        // the generic text with its code.
        if (code == 404) return context.getString(R.string.account_api_http_not_found);
        if (code == 405) return context.getString(R.string.account_api_http_method_not_allowed);
        if (code >= 500) return context.getString(R.string.account_api_http_server_error, code);
        return context.getString(R.string.account_api_http_generic_error, code);
    }
}
