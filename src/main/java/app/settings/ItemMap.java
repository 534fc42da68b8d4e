package app.settings;

import java.util.HashMap;

/**
 * Map from a string key to an Item holding a count, a label and a description.
 */
public class ItemMap extends HashMap<String, ItemMap.Item>{

	/**
	 * A fresh Item has count -1 and a null label and description until they are set.
	 */
	public static class Item{
		private int count = -1;
		private String label = null;
		private String description = null;

		public String getDescription(){
			return description;
		}

		public int getCount(){
			return count;
		}

		public String getLabel() {
			return label;
		}

		public void setDescription(String description){
			this.description = description;
		}

		public void setCount(int count){
			this.count = count;
		}

		public void setLabel(String label){
			this.label = label;
		}
	}
}
