/*
 * Stand-in for the SMS billing service (the game calls it as Billing and SmsSender). It sends
 * nothing and answers unpaid: the result comes back through GameEngine.phase as 2 (failed).
 * Only a test's own call to setPaid(true) makes it answer 1 (sent).
 */
final class Billing {
    private static boolean paid;

    static void setPaid(boolean sent) {
        paid = sent;
    }

    static void sendSms(int product) {
        GameEngine.phase = paid ? 1 : 2;
    }
}
