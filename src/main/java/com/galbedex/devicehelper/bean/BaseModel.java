package com.galbedex.devicehelper.bean;

import java.io.Serializable;

/**
 * 基础模型类
 */
public abstract class BaseModel implements Serializable
{
}
