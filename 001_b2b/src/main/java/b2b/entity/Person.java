/*
 * Carries a person's name and age as JSON between a caller and the service; both are boxed, so
 * either may be null.
 */
package b2b.entity;

/**
 * 调用方与服务之间传递的人员信息，以 JSON 传输。
 */
public class Person {

    private String name;

    private Integer age;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }
}
