package app.settings;

import java.util.HashMap;

/**
 * Map from a string key to an Item holding a user id, a user name and a password.
 */
public class ItemMap extends HashMap<String, ItemMap.Item>{

	/**
	 * A fresh Item has userId -1 and a null userName and password until they are set.
	 */
	public static class Item{
		private int userId = -1;
		private String userName = null;
		private String password = null;

		public String getPassword(){
			return password;
		}

		public int getUserId(){
			return userId;
		}

		public String getUserName() {
			return userName;
		}

		public void setPassword(String password){
			this.password = password;
		}

		public void setUserId(int userId){
			this.userId = userId;
		}

		public void setUserName(String userName){
			this.userName = userName;
		}
	}
}
