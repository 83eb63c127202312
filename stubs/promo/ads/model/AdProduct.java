// Stand-in for promo.ads.model.AdProduct, the product model of the cross-promotion ad library (which no registry
// serves): the opaque item CrossPromoHelper.getProducts hands to CrossPromoV1.bindProduct. The stand-in library
// has no products, so none is ever created.
package promo.ads.model;

public final class AdProduct {
    private AdProduct() {
    }
}
