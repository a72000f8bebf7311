package app.map;

/**
 * 需要支持 z-index 与绘制优先级的图层类型实现该接口。
 */
public interface Layered {
    /**
     * 图层的 z-index
     */
    float getZIndex();

    /**
     * 图层类型的绘制优先级
     */
    int getPriority();
}
