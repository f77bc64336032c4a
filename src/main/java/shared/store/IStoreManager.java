/*
 * Operations that every store backend offers to StoreManager, which forwards its calls to one
 * backend.
 */
package shared.store;

public interface IStoreManager {
	
	public void requestProducts(String[] productIds);
	
	public void buyProduct(String productId);
	
	public void restoreTransactions();
	
	public void onProvidedProduct(String productId);

}
