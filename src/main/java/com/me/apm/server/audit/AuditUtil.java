package com.me.apm.server.audit;

public class AuditUtil
{
}
