/*
 * Keeps a static map from a string key to a Container, and each Container holds a list of Data
 * objects bound to one shared value. registerDataView seeds a newcomer with the value of the first
 * entry, or with initValue when the list is empty. setData copies a new value into every entry and
 * then calls notifyDataChanged, which calls onChanged on each entry. Both the map and each
 * container are guarded by synchronizing on themselves.
 */
package com.mitabex.libs.observer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Binders {

	// 开启clone功能后，修改数据前会先克隆出旧值，作为监听器回调中的参数last
	// 关闭clone功能，可以减少响应延迟，但回调中的last与当前数据为同一对象
	static boolean IF_USED_CLONE = false;

	/**
	 * Binder容器 <br/>
	 */
	public static class Container {

		/**
		 * 绑定在同一容器中的Data集合，数据改变时会同步到其中的每一项<br/>
		 */
		List<Data> mDataList = new ArrayList<>();

		/**
		 * Binds data to this container. Returns false for null or for data already bound. The first
		 * entry takes initValue.
		 */
		public boolean registerDataView(Data data , Object initValue) {

			boolean ret = false;
			synchronized (this) {

				// All bound entries keep the same value, because a newcomer copies entry 0.
				// initValue is used only for the first entry: if the container already holds a
				// Boolean with value true, a second one registered with initValue false still gets
				// true.
				if(data != null &&  mDataList != null && !mDataList.contains(data)) {

					if(!mDataList.isEmpty()) {
						data.copy(mDataList.get(0));
					} else {
						data.copy(initValue);
					}

					mDataList.add(data);
					ret = true;

				}

			}

			return ret;
		}

		/**
		 * 将数据从容器的绑定队列中删除<br/>
		 *
		 * @param data
		 *            要删除的数据
		 * @return 是否卸载成功
		 */
		public boolean unregisterDataView(Data data) {
			boolean ret = false;
			synchronized (this) {

				if(data != null && mDataList.contains(data)) {
					mDataList.remove(data);
					ret = true;
				}

			}

			return ret;
		}

		public void notifyDataChanged( boolean excludeAll , Data dataView , Data lastData , Data value ) {
			synchronized (this) {

				// With excludeAll true, only the entry that is the same object as value is called.
				// Callbacks run while this container's lock is held.
				for (Data data : mDataList) {
					if (excludeAll && value != data) {
						continue;
					}
					data.onChanged(dataView , lastData, value);
				}
			}
		}

		public Data getData() {
			return  !mDataList.isEmpty() ? this.mDataList.get(0) : null;

		}

		public Data getData(Data value) {

			Data ret = null;
			// The contains check uses equals, but the loop matches only the identical object, and
			// the result is null when none is found.
			if(mDataList.contains(value)) {
				for (Data data : mDataList) {
					if(data == value ) {
						ret = data;
						break;
					}
				}
			}

			return ret;
		}


		public boolean setData(boolean executeObserver, Object value, Data srcDataView ) {

			boolean ret = false;
			// Returns false, with no copy and no notification, when the source is not bound or
			// compare reports the value as unchanged. These checks run before the lock is taken.
			if(mDataList.contains(srcDataView) && !srcDataView.compare(value)) {

				if (executeObserver) {

					Data lastValue = null;
					// The old value must be captured before the copy loop below overwrites
					// srcDataView.
					if (IF_USED_CLONE) {
						lastValue = (Data) srcDataView.clone();
					}else{
						lastValue = srcDataView;
					}

					synchronized (this) {
						// 先拷贝数据，然后再通知监听器
						for (Data data : mDataList) {

							data.copy(value);
						}
					}

					// Runs after the copy lock is released and takes the lock again. With
					// excludeAll false, every bound entry is notified, with srcDataView as both
					// current and changed data.
					notifyDataChanged(false, srcDataView, lastValue, srcDataView);

				} else {
					synchronized (this) {
						// 只拷贝数据，不通知监听器
						for (Data data : mDataList) {

							data.copy(value);
						}
					}
				}
				ret = true;
			}

			return ret;
		}

	}


	/**
	 * Maps each field key to its Container and is guarded by synchronizing on the map itself.
	 */
	static Map<String, Container> sContainer = new HashMap<>();

	/**
	 * 取得数据绑定容器，不存在时可按需创建 <br/>
	 */
	public static Container getContainer(String field, boolean create) {

		Container container = null;
		if(field != null) {
			synchronized (sContainer) {
				container = sContainer.get(field);

				// With create false, a missing key yields null, and a null field always yields
				// null.
				if (container == null && create) {
					container = new Container();
					sContainer.put(field, container);
				}
			}
		}

		return container;
	}

	public static Container getContainer(String field) {
		return getContainer(field , true);
	}

	public static Container getContainer(boolean create) {
		// The overloads without a field all use the empty-string key.
		return getContainer("" , create);
	}

	public static Container getContainer() {
		return getContainer("" , true);
	}


	/**
	 * Later lookups with create false return null until a key is created again; Container objects
	 * already handed out keep their lists.
	 */
	public static void clearContainer() {

		synchronized (sContainer) {
			sContainer.clear();
		}

	}


}
