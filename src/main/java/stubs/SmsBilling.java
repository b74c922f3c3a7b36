package stubs;

/**
 * A stand-in for the operator's SMS billing service, which these machines do not have. On a phone
 * a purchase is one SMS with the purchase's code to the operator, who charges for it and answers
 * whether it was paid. This stand-in sends nothing and always answers UNPAID, so no purchase is
 * ever paid and no reward is granted. Nothing in the main code can change that answer; only a test
 * may install a subclass (in src/test/java) that overrides paid.
 */
public class SmsBilling {

    /**
     * Sends the SMS for one purchase and returns the service's answer: true when it was paid.
     * Here it is always false.
     */
    public boolean send(String code) {
        return paid(code);
    }

    /** The service's answer for the purchase with this code: always UNPAID. */
    protected boolean paid(String code) {
        return false;
    }
}
