/*
 * Serves the CallFeign1 contract from a REST controller: query1 answers with a fixed text, and
 * query2 echoes its Person argument inside a success CommonResult.
 */
package com.garneno.b2b;

import b2b.entity.Person;
import b2b.grpcInterface.CallFeign1;
import b2b.tool.CommonResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CallFeign1Impl implements CallFeign1
{
    private static final Logger log = LoggerFactory.getLogger(CallFeign1Impl.class);
    @Override
    public String query1()
    {
        return "query 1 success";
    }

    @Override
    public CommonResult<Person> query2(Person param)
    {
        // The caller's Person goes back as received, with no checks or changes.
        return CommonResult.success(param);
    }

}
