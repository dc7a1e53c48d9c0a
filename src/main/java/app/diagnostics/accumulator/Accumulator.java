package app.diagnostics.accumulator;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a map based tree structure for logging data
 *
 */


public class Accumulator extends AccumulatorNode {

	/**
	 * Map of indices of child nodes by name
	 */
	public Map<String, List<Integer>> indexByName = new HashMap<String, List<Integer>>();

	/**
	 * Name of this accumulator
	 */
	public String name;

	/**
	 * List of child nodes
	 */
	public List<AccumulatorNode> children;

	public String getName() {
		return name;
	}

	@Override
	public Accumulator copy() {

		// Locks the same monitor as every mutator, so children and indexByName are copied as a
		// consistent pair.
		synchronized (children) {

			Accumulator cloned = new Accumulator(this.name);
			for (AccumulatorNode child : children) {
				// Children are deep-copied in order, so the copied indices still point at matching
				// positions.
				cloned.children.add(child.copy());
			}

			for (Map.Entry<String, List<Integer>> entry : indexByName.entrySet()) {
				List<Integer> clonedList = new ArrayList<Integer>();
				for (Integer idx : entry.getValue()) {
					// Fresh lists, so a later addChild on either tree leaves the other's index
					// untouched.
					clonedList.add(idx.intValue());
				}
				cloned.indexByName.put(entry.getKey(), clonedList);
			}

			return cloned;
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	public Accumulator(String name) {
		super();
		this.name = name;
		this.children = new ArrayList<AccumulatorNode>();
	}

	/**
	 * Adds a child to this node
	 *
	 * @param node
	 */
	public final void addChild(AccumulatorNode node) {

		// Names may repeat. Each name maps to all its positions in insertion order.
		synchronized (children) {

			// Already Have Key
			if (indexByName.containsKey(node.getName())) {
				// Both branches equal children.size(), the position the node is about to take.
				indexByName.get(node.getName()).add(children.size() == 0 ? 0 : children.size());
				children.add(node);
			} else {
				// First Key
				List<Integer> list = new ArrayList<Integer>();
				list.add(children.size());
				indexByName.put(node.getName(), list);
				children.add(node);
			}
		}
	}

	/**
	 * Remove a child if it exists
	 *
	 * @param name
	 */
	public void removeAccumulator(String name) {

		synchronized (children) {
			List<AccumulatorNode> kept = new ArrayList<AccumulatorNode>(children);
			children.clear();
			indexByName.clear();
			for (AccumulatorNode node : kept) {
				if (name == null ? node.getName() != null : !name.equals(node.getName())) {
					addChild(node);
				}
			}
		}
	}

	/**
	 * Get the first child accumulator with the given name
	 *
	 * @param name
	 * @return
	 */
	public Accumulator getAccumulator(String name) {
		synchronized (children) {
			List<Integer> list = indexByName.get(name);

			if (list != null) {

				// Returns the first Accumulator under the name and skips leaves that share it.
				for (int idx : list) {
					if (children.get(idx) instanceof Accumulator) {
						return ((Accumulator) children.get(idx));
					}
				}
			}
			return null;
		}
	}

	/**
	 * Get all accumulators connected to this accumulator
	 *
	 * @param name
	 * @return
	 */
	public List<Accumulator> getAllAccumulators(String name) {
		synchronized (children) {
			List<Integer> list = indexByName.get(name);

			if (list != null) {
				List<Accumulator> allAccumulators = new ArrayList<Accumulator>();

				for (int idx : list) {
					// Every entry under the name must be an Accumulator, or the cast throws
					// ClassCastException.
					allAccumulators.add(((Accumulator) children.get(idx)));
				}
				return allAccumulators;
			}
			// Null, not an empty list, for an unknown name.
			return null;
		}
	}

	/**
	 * Checks if accumulator exists as a child
	 *
	 * @param name
	 * @return
	 */
	public boolean hasChildAccumulator(String name) {
		synchronized (children) {
			List<Integer> list = indexByName.get(name);

			if (list != null) {

				for (int idx : list) {
					if (children.get(idx) instanceof Accumulator) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Get value of the accumulator as a String
	 *
	 * @param name
	 * @return
	 */
	public String getValue(String name) {
		synchronized (children) {
			List<Integer> list = indexByName.get(name);

			if (list != null) {

				for (int idx : list) {
					if (children.get(idx) instanceof LeafAccumulator) {
						return ((LeafAccumulator) children.get(idx)).stringValue;
					}
				}
			}
			return null;
		}
	}

	/**
	 * get all values with the given name as a list
	 *
	 * @param name
	 * @return
	 */

	public List<String> getAllValues(String name) {
		synchronized (children) {
			List<Integer> list = indexByName.get(name);
			if (list != null) {
				List<String> allvalues = new ArrayList<String>();
				for (int idx : list) {
					// Every entry under the name must be a LeafAccumulator, or the cast throws.
					allvalues.add(((LeafAccumulator) children.get(idx)).stringValue);
				}
				return allvalues;
			}
			return null;
		}
	}

	/**
	 * Updates value of a child node
	 *
	 * @param name
	 * @param value
	 */
	public void updateValue(String name, String value) {

		synchronized (children) {
			// Replaces the first leaf node with the given name; does nothing if no such node exists
			List<Integer> list = indexByName.get(name);

			if (list != null) {
				for (int idx : list) {
					if (children.get(idx) instanceof LeafAccumulator) {
						// Replaced in place, so index lists stay valid. The new value lands in
						// stringValue while value keeps the sentinel.
						children.set(idx, new LeafAccumulator(name, value));
						return;
					}
				}
			}
		}
	}

	/**
	 * Updates a leaf accumulator node
	 *
	 * @param acc
	 */
	public void updateLeafAccumulator(LeafAccumulator acc) {
		// Removes and inserts an accumulator
		removeAccumulator(acc.getName());
		// The name's index entry is dropped first, so this leaf becomes the only indexed entry for
		// it.
		addChild(acc);
	}

	/**
	 * Get string representation of this accumulator
	 */
	@Override
	public String toString() {

		JSONObject root = new JSONObject();

		synchronized (children) {

			try {
				// Output wraps the children under this node's name, as {name: {...}}.
				root.put(name, toJson());
			} catch (JSONException e) {
				Log.e("OMAccumulator", e.getMessage());
			}
		}

		return root.toString();
	}

	/**
	 * Gets the resolved value of a leaf
	 *
	 * @param acc
	 * @return
	 */
	public final Object resolveValue(LeafAccumulator acc) {
		if (acc.value instanceof Integer) {

			// The sentinel means the leaf was built from a String, so stringValue is emitted. For
			// example, new LeafAccumulator("ssid", "x") emits "x".
			if (acc.value.equals(LeafAccumulator.NOT_A_VALID_VALUE)) {
				return acc.stringValue;
			}
		}

		return acc.value;
	}

	/**
	 * Generates a JSON representation of this accumulator including children
	 *
	 * @return
	 */
	public final JSONObject toJson() {

		JSONObject jObject = new JSONObject();

		try {

			List<Integer> processedIndices = new ArrayList<Integer>();

			// No lock here. toString() holds this node's lock, but nested children's locks are not
			// taken.
			for (AccumulatorNode child : children) {

				List<Integer> list = indexByName.get(child.getName());
				// A name with several entries becomes one JSON array of all of them in insertion
				// order. processedIndices stops later children of that name from adding it again.
				if (list != null && list.size() != 1) {

					JSONArray values = new JSONArray();
					String name = "";

					for (int idx : list) {

						if (processedIndices.contains(idx)) {
							continue;
						}

						AccumulatorNode tempNode = children.get(idx);

						if (tempNode != null) {

							name = tempNode.getName();

							if (tempNode instanceof LeafAccumulator) {

								values.put(resolveValue((LeafAccumulator) tempNode));
							} else if (tempNode instanceof Accumulator) {

								values.put(((Accumulator) tempNode).toJson());
							}
						}

						processedIndices.add(idx);
					}

					// Skipped when every index was already processed by an earlier child of the
					// same name.
					if (values.length() > 0) {
						jObject.put(name, values);
					}

				} else {
					// Leaf Accumulator Node
					if (child instanceof LeafAccumulator) {
						jObject.put(child.getName(), resolveValue((LeafAccumulator) child));
					}
					// Accumulator Sub Node
					else if (child instanceof Accumulator) {
						jObject.put(child.getName(), ((Accumulator) child).toJson());
					}
				}
			}
		} catch (JSONException e) {
			Log.e("OMAccumulator", e.getMessage());
		}

		return jObject;
	}
}
