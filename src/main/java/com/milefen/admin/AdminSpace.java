/*
 * Declares the one call the handed-in administration offers: sending an email with attachments to
 * several recipients.
 */
package com.milefen.admin;

import java.util.List;

/**
 * The server's administration, which the caller hands in; it sends email.
 */
public interface AdminSpace {
	void sendEmail(String from, List<String> to, String subject, String message, String[] attachments);
}
