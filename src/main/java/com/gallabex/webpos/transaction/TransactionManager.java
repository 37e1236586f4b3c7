/*
 * Runs one WebPOS card transaction per call. It assigns an order id when none is given, stamps the
 * time, logs the request, posts the form-encoded request to the configured booking URL and parses
 * the key=value reply into a TransactionResponseData. Fake mode skips the network and builds the
 * reply from the request instead. A phase variable tracks progress, so any failure is rethrown as
 * a RuntimeException whose German message says whether money may have been booked. Once created,
 * the response is handed to the logging handler in the finally block even on failure.
 */
package com.gallabex.webpos.transaction;

import com.gallabex.webpos.config.ServiceConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Date;

public class TransactionManager implements Serializable {
	private static final String COMMAND_AUTHORIZATION = "authorization";
	private static final String COMMAND_PREAUTHORIZATION = "preauthorization";
	private static final String COMMAND_REFUND = "refund";

	// response pairs whose values are masked on the console: card number and expiry date
	private static final String CARD_DATA_PAIRS = "(creditc|expdat)=[^&]*";

	// the handler for logging WebPOS requests and responses
	private TransactionLoggingHandler loggingHandler;

	// the WebPOS service configuration
	private ServiceConfig serviceConfig;

	// random source for order ids
	private SecureRandom secureRandom;

	// number formatter
	private NumberFormat cFormat;

	// creates a orderId that identifies a transaction
	private synchronized String createOrderId() {
		// Builds a 17-character hex id: 3 chars from random bits, 6 from the host address and 8
		// from the clock.
		StringBuffer result = new StringBuffer();

		byte s[] = new byte[2];
		secureRandom.nextBytes(s);
		// Bits 4 to 11 come from s[0] and bits 0 to 3 from the low nibble of s[1]; the 0x0fff mask
		// drops the sign extension, so s[0]=-1 and s[1]=5 give -16+5=-11, masked to 0xff5, which
		// is "ff5".
		int si = s[0];
		si = si << 4;
		si += s[1] & 0x0f;
		String ss = Integer.toHexString(si & 0x0fff);
		// Left-pads to three digits, so 0x00a becomes "00a".
		for (int i = ss.length(); i < 3; i++) {
			result.append("0");
		}
		result.append(ss);

		try {
			byte b[] = InetAddress.getLocalHost().getAddress();
			int bi = b[0];
			bi = bi << 8;
			bi += b[2];
			bi = bi << 8;
			bi += b[3];
			String bs = Integer.toHexString(bi & 0x00ffffff);
			for (int i = bs.length(); i < 6; i++) {
				result.append("0");
			}
			result.append(bs);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Keeps only the low 32 bits of the millisecond clock, so this part repeats after 2^32 ms,
		// about 49.7 days.
		long c = System.currentTimeMillis();
		String cs = Long.toHexString(c & 0x00000000FFFFFFFFL);
		for (int i = cs.length(); i < 8; i++) {
			result.append("0");
		}
		result.append(cs);
		return result.toString();
	}

	public TransactionManager(TransactionLoggingHandler loggingHandler, ServiceConfig serviceConfig) {
		this.loggingHandler = loggingHandler;
		this.serviceConfig = serviceConfig;
		// The SecureRandom is shared by all calls on this manager; createOrderId is synchronized
		// around its use.
		secureRandom = new SecureRandom();
	}

	/**
	 * Takes the same path as doTransaction, including order id, time stamp and request and
	 * response logging, but makes no network exchange.
	 */
	public TransactionResponseData doFakeTransaction(TransactionRequestData request) throws ConnectionFailureExcpetion {
		return doTransaction(request, true);
	}
	
	public TransactionResponseData doTransaction(TransactionRequestData request) throws ConnectionFailureExcpetion {
		return doTransaction(request, false);
	}
	
	/**
	 * This method will interact with the WebPOS-Server and returns the result or
	 * an exception on error.
	 * 
	 * @param request
	 *            the transaction request
	 * @param isFake
	 *            if true, nothing is sent to the server and a fake response is
	 *            built from the request
	 * @return the parsed response
	 */

	protected TransactionResponseData doTransaction(TransactionRequestData request, boolean isFake) throws ConnectionFailureExcpetion {
		// The catch block compares phase to these locals with ==, which holds only because phase
		// is only ever assigned these same references.
		final String preparePhase = "prepare";
		final String logRequestPhase = "logRequest";
		final String postRequestPhase = "postRequest";
		final String receiveResponsePhase = "receiveResponse";
		final String postProcessingPhase = "postProcessing";

		String phase = preparePhase;
		TransactionResponseData response = null;
		try {
			
			// Effectively an external id is kept when it is non-null and non-empty; null or ""
			// gets a generated id.
			if (request.getOrderid() != null && (request.getOrderid() == null || request.getOrderid().length() != 0))
				// use an externally provided orderID
				System.out.println("Using external OrderID : " + request.getOrderid());
			else
				// create an orderID
				request.setOrderid(createOrderId());

			// add the transaction time
			request.setTransactionTime(new Date());

			// log request
			phase = logRequestPhase;
			// Any failure from the logger is wrapped here, and the outer catch rethrows it
			// unchanged because phase is still logRequest.
			try {
				loggingHandler.logTransactionRequest(request);
			} catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException("Beim Versuch den WebPOS-Request in die Datenbank zu schreiben trat ein Fehler auf.\n"
						+ "Hinweis: Die Operation wurde abgebrochen bevor eine Kommunikation mit dem \n"
						+ "WebPOS-Server stattfand. Es wurde kein Geld gebucht.", e);
			}

			// perform transaction
			phase = preparePhase;

			String bookingURL = serviceConfig.getBookingURL();
			// Created before any network I/O so the finally block can log it, carrying the order
			// id, even if sending fails.
			response = new TransactionResponseData();
			response.setOrderid(request.getOrderid());
			StringBuffer requestBuffer = new StringBuffer();
			// Each name and value goes through the one-argument URLEncoder.encode, which uses the
			// platform default charset, giving a body such as
			// orderid=...&command=...&creditc=...&expdat=...&currency=...&amount=....
			requestBuffer.append(java.net.URLEncoder.encode("orderid")).append("=")
					.append(java.net.URLEncoder.encode(request.getOrderid())).append("&");
			requestBuffer.append(java.net.URLEncoder.encode("command")).append("=")
					.append(java.net.URLEncoder.encode(request.getCommand())).append("&");
			requestBuffer.append(java.net.URLEncoder.encode("creditc")).append("=")
					.append(java.net.URLEncoder.encode(request.getCreditc())).append("&");
			requestBuffer.append(java.net.URLEncoder.encode("expdat")).append("=")
					.append(java.net.URLEncoder.encode(request.getExpdat())).append("&");
			requestBuffer.append(java.net.URLEncoder.encode("currency")).append("=")
					.append(java.net.URLEncoder.encode(request.getCurrency())).append("&");
			// Only authorization and preauthorization send cvcode; any other command, such as a
			// refund, omits it.
			if (request.getCommand().equals(TransactionRequestData.COMMAND_AUTHORIZATION)
					|| request.getCommand().equals(TransactionRequestData.COMMAND_PREAUTHORIZATION))
				requestBuffer.append(java.net.URLEncoder.encode("cvcode")).append("=")
						.append(java.net.URLEncoder.encode(request.getCvcode())).append("&");
			requestBuffer.append(java.net.URLEncoder.encode("amount")).append("=")
					.append(java.net.URLEncoder.encode(request.getAmount()));
			String requestString = requestBuffer.toString();

			URL url = new URL(bookingURL);
			URLConnection urlConnection = url.openConnection();
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Basic authentication uses the token ServiceConfig precomputed from user and
			// password.
			urlConnection.setRequestProperty("Authorization", "Basic " + serviceConfig.getAuthToken());

			String responseString = null;
			if (!isFake) {
				phase = postRequestPhase;
				DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
				// writeBytes keeps only the low byte of each char, which suffices because
				// URL-encoded text is ASCII.
				dataOutputStream.writeBytes(requestString);
				dataOutputStream.flush();
				dataOutputStream.close();

				phase = receiveResponsePhase;
				DataInputStream dataInputStream = new DataInputStream(urlConnection.getInputStream());
				StringBuffer responseBuffer = new StringBuffer();
				String line;
				// Lines are joined without separators, so a reply spread over several lines is
				// parsed as one string.
				while ((line = dataInputStream.readLine()) != null)
					responseBuffer.append(line);
				dataInputStream.close();

				phase = postProcessingPhase;
				System.out.println("responseBuffer BEGIN");
				// Masks the values of card number and expiry, so creditc=123456&expdat=9999 prints
				// as creditc=****&expdat=****.
				System.out.println(responseBuffer.toString().replaceAll(CARD_DATA_PAIRS, "$1=****"));
				System.out.println("responseBuffer END");
				// Each name and value is decoded after splitting, so an encoded '&' or '=' stays in its value.
				responseString = responseBuffer.toString();

			} else {
				// Stepping through the phases makes a parsing failure in fake mode report as
				// post-processing, as it would for a real reply.
				phase = postRequestPhase;
				phase = receiveResponsePhase;
				phase = postProcessingPhase;

				responseString = "orderid=" + request.getOrderid();
				responseString += "&posherr=";
				// A card number of sixteen ones yields posherr=1 in the fake reply; every other
				// number yields 0.
				if (request.getCreditc().equals("1111111111111111"))
					responseString += "1";
				else
					responseString += "0";
				responseString += "&rmsg=FAKE !!!  FAKE !!!  FAKE !!!  FAKE !!!  FAKE !!!";
				responseString += "&amount=" + request.getAmount();
				responseString += "&expdat=" + request.getExpdat();
				responseString += "&creditc=" + request.getCreditc();
				responseString += "&currency=" + request.getCurrency();
			}

			// Each pair is split at '='; a pair without '=' gets an empty value, a raw second '='
			// cuts the value (rmsg=a=b gives "a"), unknown names are ignored and a repeated name
			// keeps its last value.
			String[] responseSplitted = responseString.split("&");
			for (int i = 0; i < responseSplitted.length; i++) {
				System.err.println(responseSplitted[i].replaceAll(CARD_DATA_PAIRS, "$1=****"));
				String[] parameterSplitted = responseSplitted[i].split("=");
				String parameter = java.net.URLDecoder.decode(parameterSplitted[0]);

				String value = "";
				if (parameterSplitted.length > 1)
					value = java.net.URLDecoder.decode(parameterSplitted[1]);

				if ("timestamp".equals(parameter))
					response.setTimestamp(value);
				else if ("currency".equals(parameter))
					response.setCurrency(value);
				else if ("amount".equals(parameter))
					response.setAmount(value);

				else if ("creditc".equals(parameter))
					response.setCreditc(value);
				else if ("expdat".equals(parameter))
					response.setExpdat(value);

				else if ("txntype".equals(parameter))
					response.setTxntype(value);
				else if ("txn_card".equals(parameter))
					response.setTxnCard(value);
				else if ("pcode".equals(parameter))
					response.setPcode(value);
				else if ("posem".equals(parameter))
					response.setPosem(value);
				else if ("poscc".equals(parameter))
					response.setPoscc(value);
				else if ("cai".equals(parameter))
					response.setCai(value);
				else if ("merch_name".equals(parameter))
					response.setMerchName(value);
				else if ("merch_street".equals(parameter))
					response.setMerchStreet(value);
				else if ("merch_town".equals(parameter))
					response.setMerchTown(value);
				else if ("merch_tid".equals(parameter))
					response.setMerchTid(value);

				else if ("orderid".equals(parameter))
					response.setOrderid(value);
				else if ("trefnum".equals(parameter))
					response.setTrefnum(value);
				else if ("rc".equals(parameter))
					response.setRc(value);
				else if ("rmsg".equals(parameter))
					response.setRmsg(value);
				else if ("retrefnr".equals(parameter))
					response.setRetrefnr(value);
				else if ("aid".equals(parameter))
					response.setAid(value);
				else if ("posherr".equals(parameter))
					response.setPosherr(value);
			}
		} catch (Exception e) {
			// Example: an IOException from getInputStream arrives with phase receiveResponse and
			// is reported as money possibly booked.
			e.printStackTrace();
			String msg = null;
			if (phase == preparePhase) {
				msg = "Während der Vorbereitung der WebPOS-Transaktion trat ein Fehler auf.\n"
						+ "Hinweis: Die Operation wurde abgebrochen bevor eine Kommunikation mit dem \n"
						+ "WebPOS-Server stattfand. Es wurde kein Geld gebucht.";
			} else if (phase == logRequestPhase) {
				// The wrapped logger failure is passed on as is, keeping its own message and
				// cause.
				if(e instanceof RuntimeException) {
					throw (RuntimeException)e;
				}
				msg = "Beim Versuch den WebPOS-Request in die Datenbank zu schreiben trat ein Fehler auf.\n"
						+ "Hinweis: Die Operation wurde abgebrochen bevor eine Kommunikation mit dem \n"
						+ "WebPOS-Server stattfand. Es wurde kein Geld gebucht.";
			} else if (phase == postRequestPhase) {
				msg = "Beim Senden des Requests an den WebPOS-Server trat ein Fehler auf.\n"
						+ "Hinweis: Die Operation wurde abgebrochen während eine Kommunikation mit dem \n"
						+ "WebPOS-Server stattfand. Möglicherweise wurde trotzdem Geld gebucht.\n"
						+ "Bitte prüfen Sie diesbezüglich die Bankbelege.";
			} else if (phase == receiveResponsePhase) {
				msg = "Beim Empfangen der Response vom WebPOS-Server trat ein Fehler auf.\n"
						+ "Hinweis: Die Operation wurde abgebrochen während eine Kommunikation mit dem \n"
						+ "WebPOS-Server stattfand. Möglicherweise wurde trotzdem Geld gebucht.\n"
						+ "Bitte prüfen Sie diesbezüglich die Bankbelege.";
			} else if (phase == postProcessingPhase) {
				// A reply counts as successful only when posherr equals "0"; a null response or
				// posherr means not booked.
				boolean success = (response != null && response.getPosherr() != null && response.getPosherr().equals("0"));
				if (success) {
					msg = "Bei der Verarbeitung der Response vom WebPOS-Server trat ein Fehler auf.\n"
							+ "Hinweis: Die Operation wurde abgebrochen nachdem eine Kommunikation mit dem \n"
							+ "WebPOS-Server stattfand. Die WebPOS-Transaktion selbst war erfolgreich. Das Geld\n"
							+ "wurde somit gebucht.";
				} else {
					msg = "Bei der Verarbeitung der Response vom WebPOS-Server trat ein Fehler auf.\n"
							+ "Hinweis: Die Operation wurde abgebrochen nachdem eine Kommunikation mit dem \n"
							+ "WebPOS-Server stattfand. Die WebPOS-Transaktion selbst war nicht erfolgreich.\n"
							+ "Es wurde kein Geld gebucht.";
				}
			}
			// Whatever the cause, the caller receives a RuntimeException whose message reflects
			// the phase and whose cause is the original exception.
			throw new RuntimeException(msg, e);
		} finally {
			// Runs on success and on failure; a response is logged whenever it was created, even
			// if only the order id is set.
			try {
				if (response != null)
					loggingHandler.logTransactionResponse(response);
			} catch (Exception e) {
				e.printStackTrace();
				String msg = null;
				// The message again depends on posherr "0", since by now the server may have
				// answered.
				if (response != null && response.getPosherr() != null && response.getPosherr().equals("0")) {
					msg = "Beim Versuch die WebPOS-Response in die Datenbank zu schreiben trat ein Fehler auf.\n"
							+ "Hinweis: Die Operation wurde abgebrochen nachdem eine Kommunikation mit dem \n"
							+ "WebPOS-Server stattfand. Die WebPOS-Transaktion selbst war erfolgreich. Das Geld\n"
							+ "wurde somit gebucht.";
				} else {
					msg = "Beim Versuch die WebPOS-Response in die Datenbank zu schreiben trat ein Fehler auf.\n"
							+ "Hinweis: Die Operation wurde abgebrochen nachdem eine Kommunikation mit dem \n"
							+ "WebPOS-Server stattfand. Die WebPOS-Transaktion selbst war nicht erfolgreich.\n"
							+ "Es wurde kein Geld gebucht.";

				}
				// An exception thrown from finally replaces any exception already propagating from
				// the catch block above.
				throw new RuntimeException(msg, e);
			}
		}

		// Reached only when parsing and response logging both finished without an exception.
		return response;
	}
}
