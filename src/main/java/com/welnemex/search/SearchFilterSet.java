/*
 * Tracks which product-attribute filters are selected, which stay available given the current
 * selection, and the full set loaded at start. It fetches them through a SearchProvider, which is
 * local unless preferOnline(true) is called. initialize fills the full and available maps. add and
 * remove then change the selection on a background thread, ask the provider which values remain
 * valid, narrow the available map, and report back through ThreadMarshaller to the listener. All
 * three maps are TreeMaps whose keys compare case-insensitively, so "Color" and "color" are the
 * same entry.
 */
package com.welnemex.search;

import android.util.Log;

import com.welnemex.Configuration;
import com.welnemex.Variable;
import com.welnemex.product.ProductAttribute;
import com.welnemex.util.ThreadMarshaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import java8.util.concurrent.CompletableFuture;

public final class SearchFilterSet {

	private boolean isInspirationSet = false;
	private final Map<String, SearchFilter> selectedFilters = new TreeMap<>(String::compareToIgnoreCase);
	private final Map<String, SearchFilter> availableSearchFilters = new TreeMap<>(String::compareToIgnoreCase);
	private final Map<String, SearchFilter> allFilters = new TreeMap<>(String::compareToIgnoreCase);
	private SearchProvider provider = new LocalSearchProvider();

	public SearchFilterSet() {

	}

	public SearchFilterSet(Collection<SearchFilter> allFilterCollection, Collection<SearchFilter> availableCollection, Collection<SearchFilter> selectedCollection) {
		// The three maps are filled concurrently, and join blocks the constructor until all have
		// been populated.
		CompletableFuture.allOf(
			CompletableFuture.supplyAsync(() -> addAll(allFilterCollection, allFilters)),
			CompletableFuture.supplyAsync(() -> addAll(availableCollection, availableSearchFilters)),
			CompletableFuture.supplyAsync(() -> addAll(selectedCollection, selectedFilters))
		).join();
	}

	private static boolean add(Map<String, SearchFilter> map, SearchFilter filter) {

		// A filter whose key is already in the map is merged by adding its attributes to the
		// existing entry instead of replacing it.
		SearchFilter current = map.get(filter.getKey());
		if (current == null) {
			map.put(filter.getKey(), filter);
		} else {
			current.addAll(filter.getAttributes());
		}

		return true;
	}

	private static boolean addAll(Collection<SearchFilter> list, Map<String, SearchFilter> map) {
		list.stream()
			.map(filter -> CompletableFuture.supplyAsync(() -> add(map, filter)))
			.forEach(CompletableFuture::join);
		return true;
	}

	public SearchFilterSet isInspirationsFilterSet(boolean isInspirationSet) {
		this.isInspirationSet = isInspirationSet;
		// Inspiration filter sets always switch to the remote provider.
		if (isInspirationSet) preferOnline(true);
		return this;
	}

	public Collection<SearchFilter> getSelectedFilters() {
		return selectedFilters.values();
	}

	public Collection<String> getSelectedValues(String key) {
		SearchFilter filter = selectedFilters.get(key);
		if (filter == null) return new ArrayList<>();
		return filter.getValues();
	}

	public SearchFilterSet preferOnline(boolean flag) {
		if (flag) {
			Configuration configuration = Variable.instance().getConfiguration();
			provider = new RemoteSearchProvider(configuration.getSessionToken(), configuration.getSubscriptionID());
		} else {
			provider = new LocalSearchProvider();
		}
		return this;
	}

	public SearchFilter getAvailableSearchFilter(String key) {
		return find(availableSearchFilters, key);
	}

	public Collection<SearchFilter> getAvailableFilters() {
		return availableSearchFilters.values();
	}

	public Collection<SearchFilter> getAllFilters() {
		return allFilters.values();
	}


	public Collection<String> getAvailableKeys() {
		return availableSearchFilters.keySet();
	}

	public void initialize(OnSearchFilterFetchListener listener) {
		CompletableFuture.runAsync(() -> {
			Collection<SearchFilter> filters = provider.fetchAllFilters(isInspirationSet, null);

			// Filters with at most one value are skipped, because they cannot narrow a search. The
			// same SearchFilter instance goes into both the full and the available map.
			filters.stream().forEach((filter) -> {
				if (filter.sizeOfValues() > 1) {
					allFilters.put(filter.getKey(), filter);
					availableSearchFilters.put(filter.getKey(), filter);
				}
			});

			ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
		});
	}

	public synchronized void add(String filterKey, String value, OnSearchFilterFetchListener listener) {

		// The value is looked up in the full filter list, so it can be selected even if the
		// current narrowing has hidden it.
		ProductAttribute found = find(allFilters, filterKey, value);
		SearchFilter current = find(selectedFilters, filterKey);

		if (current == null) {
			current = new SearchFilter(found.getKey(), Arrays.asList(found));
			selectedFilters.put(filterKey, current);
		} else {
			// The match is on translated value, ignoring case. Both early returns leave the set
			// unchanged and never call the listener.
			if (current.containsValue((pt) -> pt.getTranslatedValue().equalsIgnoreCase(found.getTranslatedValue()))) {
				// already selected
				return;
			} else if (availableSearchFilters.containsKey(found.getKey()) == false) {
				// not among the available filters
				return;
			} else {
				current.add(found);
			}
		}

		// Narrowing needs a provider round trip, so it runs off the caller's thread, and the
		// listener is called afterwards through ThreadMarshaller.
		CompletableFuture.runAsync(() -> {
			update(found, true);
			ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
		});
	}

	private synchronized void update(ProductAttribute selected, boolean autoDeselect) {

        Map<String, SearchFilter> tempAvailableFilters = new HashMap<>();

		long start = System.currentTimeMillis();
		// An empty reply means no product matches the current selection, so the value just
		// selected is undone instead.
		Map<String, Collection<String>> map = provider.fetchFilters(isInspirationSet, selectedFilters.values());
		Log.d("Variable-SDK", "fetchFilters took " + (System.currentTimeMillis() - start) + " ms");
		if (map.size() == 0) {
			Log.d("Variable-SDK", "invalid filter set configuration. deselecting until valid");
			deselect(selected.getKey(), selected.getTranslatedValue());
			return;
		}

		for (Map.Entry<String, Collection<String>> f : map.entrySet()) {

			SearchFilter sf = find(allFilters, f.getKey());
			if (sf == null) continue;

			// Each returned key is rebuilt from the full filter's attributes, keeping only those
			// whose translated value the provider listed. For example, a full Finish filter of
			// {Matte, Gloss} with the reply finish=[Matte] becomes Finish={Matte}.
			Set<ProductAttribute> attributes = sf.getAttributes().parallelStream().filter(r -> f.getValue().contains(r.getTranslatedValue())).collect(Collectors.toSet());
			tempAvailableFilters.put(sf.getKey(), new SearchFilter(sf.getKey(), attributes));
		}

		/**
		 * add the currently selected filter
		 */
        tempAvailableFilters.put(selected.getKey(), availableSearchFilters.get(selected.getKey()));

		/**
		 * Restore the 'value' for the specific set that is only selected
		 */
		if (selectedFilters.size() == 1) {
			// With a single selected key, every value of that key is offered again from the full
			// list.
			String key = selectedFilters.keySet().iterator().next();
			SearchFilter sf = find(allFilters, key);
			if (sf == null) {
				Log.wtf("Variable-SDK", "did not find search filter (code 100)");
			}

			tempAvailableFilters.put(key, new SearchFilter(key, sf.getAttributes()));
		}

		availableSearchFilters.clear();
		availableSearchFilters.putAll(tempAvailableFilters);

	}

	private synchronized void deselect(String filterKey, String value) {
		ProductAttribute found = find(allFilters, filterKey, value);

		SearchFilter current = selectedFilters.get(found.getKey());
		if (current == null) return;

		// Removing the last value of a key drops that key from the selection and restores its full
		// value list to the available map.
		if (current.sizeOfValues() == 1) {
			selectedFilters.remove(found.getKey());
			availableSearchFilters.put(found.getKey(), allFilters.get(found.getKey()));
		} else {
			current.remove((r) -> Objects.equals(r.getValue(), found.getValue()));
		}

		// With nothing selected, no provider call is made and the available map is reset to the
		// full list.
		if (selectedFilters.size() == 0) {
			// if none selected, then use full list
			availableSearchFilters.clear();
			availableSearchFilters.putAll(allFilters);
			return;
		}

		update(found, false);
	}

	public void remove(String filterKey, String valueText, OnSearchFilterFetchListener listener) {

		// The listener is called only after deselect and any provider narrowing have finished.
		CompletableFuture.runAsync(() -> {
			deselect(filterKey, valueText);
		}).thenApply((r) -> {
			ThreadMarshaller.dispatch(() -> listener.onFilterFetch(SearchFilterSet.this));
			return null;
		});
	}

	private static SearchFilter find(Map<String, SearchFilter> filters, String key) {

		// When the direct key lookup misses, the method scans for an attribute whose raw or
		// translated key equals the given key. It then tries the map under that attribute's
		// translated key, and then its raw key.
		SearchFilter sf = filters.get(key);
		if (sf != null) return sf;

		ProductAttribute attribute = null;

		for (SearchFilter f : filters.values()) {
			if (f == null) continue;

			attribute = f.getAttribute((pt) -> {
				return Objects.equals(pt.getKey(), key) || Objects.equals(pt.getTranslatedKey(), key);
			});
			if (attribute != null) break;
		}

		if (attribute == null) return null;

		sf = filters.get(attribute.getTranslatedKey());
		if (sf != null) return sf;

		sf = filters.get(attribute.getKey());
		if (sf != null) return sf;

		return null;
	}

	private static ProductAttribute find(Map<String, SearchFilter> filters, String key, String value) {

		// A value matches on either its translated or its raw form. When the key is not a map key,
		// it must equal the attribute's translated key.
		Predicate<ProductAttribute> predicate = (pt) -> Objects.equals(pt.getTranslatedValue(), value) || Objects.equals(pt.getValue(), value);

		if (filters.containsKey(key)) {
			return filters.get(key).getAttribute(predicate);
		}

		Predicate<ProductAttribute> keyPredicate = (pt) -> Objects.equals(pt.getTranslatedKey(), key) && predicate.test(pt);

		for (SearchFilter sf : filters.values()) {
			ProductAttribute pt = sf.getAttribute(keyPredicate);
			if (pt != null) return pt;
		}

		return null;
	}
}
