package com.raltero.uhomecp.app.core.mapper;

import com.raltero.uhomecp.app.core.model.SystemTip;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

public interface CommonMapper{
	
	/**
	 * 根据代码编查询系统配置基础数据
	 * 
	 * @param code
	 * @return String
	 */
	public String findSyscfgInfo(String code);
	
	/**
	 * 根据配置类型返回系统配置list数据
	 * 
	 * @param cfgType
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> findSysCfgType(String cfgType);
	
	/**
	 *   查询app工程的版本号
	 * 
	 * @param clientType
	 * @param device
	 * @return List<Map<String, Object>>
	 */
	public List<Map<String, Object>> findAppVersion(@Param("clientType")String clientType, @Param("device")String device);
	/**
	 * 查询系统提示文案配置
	 * 
	 * @param sysId
	 * @return SystemTip
	 */
	SystemTip querySysTip(Integer sysId);
}
