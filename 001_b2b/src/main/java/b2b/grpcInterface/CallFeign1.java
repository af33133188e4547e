/*
 * Declares the two HTTP endpoints: a GET on /query1 that returns plain text, and a POST on /query2
 * that takes a JSON Person body and returns a CommonResult of Person.
 */
package b2b.grpcInterface;

import b2b.entity.Person;
import b2b.tool.CommonResult;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 服务对外的接口，实现它的控制器继承这些映射。
 */
public interface CallFeign1 {

    @GetMapping("/query1")
    String query1();

    @PostMapping("/query2")
    CommonResult<Person> query2(@RequestBody Person param);
}
