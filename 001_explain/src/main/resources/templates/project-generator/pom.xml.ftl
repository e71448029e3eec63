<?xml version="1.0" encoding="UTF-8"?>
<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
         xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">
    <modelVersion>4.0.0</modelVersion>
    <groupId>${groupId}</groupId>
    <artifactId>${artifactId}</artifactId>
    <version>${versionId}</version>
    <packaging>jar</packaging>

    <properties>
        <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>
        <maven.compiler.source>1.8</maven.compiler.source>
        <maven.compiler.target>1.8</maven.compiler.target>
        <micro.base.version>${microBaseVersion}</micro.base.version>
        <micro.mode>${mode}</micro.mode>
<#if mode == "nacos">
        <nacos.addr>${nacosAddr!}</nacos.addr>
        <nacos.namespace>${nacosNs!}</nacos.namespace>
        <nacos.group>${nacosGroup!}</nacos.group>
        <nacos.data-ids>${nacosIds!}</nacos.data-ids>
<#else>
        <eureka.addr>${eurekaAddr!}</eureka.addr>
</#if>
    </properties>
</project>
