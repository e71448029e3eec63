<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<mapper namespace="${packageName!}.${className!}Mapper">
    <select id="selectAll" resultType="${packageName!}.${className!}">
        select * from ${tableName!}
    </select>
</mapper>
