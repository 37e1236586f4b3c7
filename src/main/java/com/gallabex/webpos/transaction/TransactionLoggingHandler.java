package com.gallabex.webpos.transaction;

/**
 * TransactionManager calls the request method before sending and the response method afterwards.
 */
public interface TransactionLoggingHandler
{
    public void logTransactionRequest(TransactionRequestData requestData);

    public void logTransactionResponse(TransactionResponseData responseData);

    /**
     * Close of logging file might be necessary if
     * the program keeps running.
     */
    public void close();

}
