package com.weibo.vintage.json;

/**对象转换成json调用的接口 
 * <br/> 在每个需要转换成json字符串的类中实现该方法，内部逻辑使用JsonBuilder
 * */
public interface Jsonable {
    
    /**
     * 对象转成json
     * @return
     */
    public String toJson();

}
