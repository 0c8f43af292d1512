package com.raltero.uhomecp.app.core.service;

import com.raltero.uhomecp.app.core.model.SystemTip;

/**
 * Path getters read system configuration entries by code, and an absent entry can come back null.
 */
public interface CommonService {

	/**
	 * 获取文件上传根路径
	 *
	 * @return String
	 */
	String getUploadRoot();

	/**
	 * 获取文件上传路径
	 *
	 * @return
	 */
	String getUploadPath();

	/**
	 * 获取上传文件缩略图路径
	 * 
	 * @return
	 */
	String getUploadAcronymPath();

	/**
	 * 获取文件服务器访问url根路径
	 *
	 * @return
	 */
	String getAccessRootPath();

	/**
	 * 查询系统提示文案配置
	 * 
	 * @param sysId
	 * @return
	 */
	SystemTip querySysTip(Integer sysId);
	
	
	/**
	 * 根据代码编查询系统配置基础数据
	 * 
	 * @param code
	 * @return String
	 */
	public String findSyscfgInfo(String code);	
}
