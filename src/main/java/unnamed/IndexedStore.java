package unnamed;

/**
 * 按索引存取对象的包装，实际存储委托给 {@link IntObjectMap}。
 */
public final class IndexedStore {
	public IntObjectMap store = new IntObjectMap();

	/**
	 * 创建默认容量的新存储。
	 */
	public IndexedStore() {
		store = new IntObjectMap();
	}

	/**
	 * 使用指定的初始容量创建新的存储。
	 *
	 * @param capacity 要分配的初始槽数
	 */
	public IndexedStore(int capacity) {
		store = new IntObjectMap(capacity);
	}

	/**
	 * 将值与指定索引关联。
	 *
	 * @param index 槽索引
	 * @param value 要存储的值
	 */
	public final void put(int index, Object value) {
		store.put(index, value);
	}

	/**
	 * 检索指定索引处的值。
	 *
	 * @param index 槽索引
	 * @return 指定索引处的值
	 */
	public final Object get(int index) {
		return store.get(index);
	}

	/**
	 * 通过 {@link IntObjectMap#valueAt} 读取指定索引处的值。
	 *
	 * @param index 槽索引
	 * @return 指定索引处的值
	 */
	public final Object peek(int index) {
		return store.valueAt(index);
	}

	/**
	 * 移除指定索引处的值。
	 *
	 * @param index 槽索引
	 */
	public final void remove(int index) {
		store.remove(index);
	}
}
