/*
 * Appends the toString of each request and each response as one line to a text file. The
 * constructor opens the file in append mode, so earlier content is kept, and an open failure
 * becomes IllegalStateException. The writer stays open until close is called.
 */
package com.gallabex.webpos.transaction;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class PlainFileTransactionLogger implements TransactionLoggingHandler
{

    private String path;
    
    private PrintWriter logStream;

    public PlainFileTransactionLogger(String path)
    {
        this.path = path;
        try
        {
            // This PrintWriter constructor does not autoflush, so written lines may sit in the
            // buffer until close.
            logStream = new PrintWriter(new FileWriter(path, true));
        }
        catch(IOException ioe)
        {
            throw new IllegalStateException("Could not open logging file " + path +": " + ioe.getMessage());
        }
    }

    @Override
    public void logTransactionRequest(TransactionRequestData requestData)
    {
        // PrintWriter never throws IOException from println; it only records an error flag, so a
        // failed write does not raise here.
        logStream.println(requestData.toString());
    }

    @Override
    public void logTransactionResponse(TransactionResponseData responseData)
    {
        logStream.println(responseData.toString());
    }    

    /**
     * Close of logging file might be necessary if
     * the program keeps running.
     */
    public void close()
    {
        logStream.close();
    }   
}
