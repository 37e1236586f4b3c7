/*
 * The library's example: one transaction as a caller makes it.
 *
 * java -cp target/classes example/WebPOSExample.java command creditc expdat cvcode currency amount [fake]
 * e.g. java -cp target/classes example/WebPOSExample.java authorization 4111111111111111 1228 123 978 1250
 */

import com.gallabex.webpos.config.ConfigFactory;
import com.gallabex.webpos.config.ServiceConfig;
import com.gallabex.webpos.transaction.PlainFileTransactionLogger;
import com.gallabex.webpos.transaction.TransactionManager;
import com.gallabex.webpos.transaction.TransactionRequestData;
import com.gallabex.webpos.transaction.TransactionResponseData;

public class WebPOSExample
{

    public static void main(String[] args) throws Exception
    {
        ServiceConfig config = ConfigFactory.getPropfileConfigLoader().getConfig();
        PlainFileTransactionLogger logger = new PlainFileTransactionLogger("webpos-transactions.log");
        try
        {
            TransactionManager manager = new TransactionManager(logger, config);
            TransactionRequestData request = new TransactionRequestData(null, args[1], args[2], args[3], args[4], args[5], null, args[0]);
            TransactionResponseData response = args.length > 6 && "fake".equals(args[6])
                    ? manager.doFakeTransaction(request)
                    : manager.doTransaction(request);
            System.out.println(response);
        }
        finally
        {
            logger.close();
        }
    }

}
