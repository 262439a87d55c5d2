package biz.c24.io.api.preon.testmodel;

/**
 * Builds the trades the tests write.
 */
public final class Trades {

    private Trades() {
    }

    /**
     * A trade with the required values and one leg per tenor, leg i having the rate 1.5 + i.
     */
    public static Trade trade(String id, String trader, int quantity, String... tenors) {
        Trade trade = new Trade();
        trade.setAttr("id", id);
        trade.addElement("trader", trader);
        trade.addElement("quantity", Integer.valueOf(quantity));
        for (int i = 0; i < tenors.length; i++) {
            Leg leg = new Leg();
            leg.addElement("tenor", tenors[i]);
            leg.addElement("rate", Double.valueOf(1.5 + i));
            trade.addElement("leg", leg);
        }
        return trade;
    }
}
